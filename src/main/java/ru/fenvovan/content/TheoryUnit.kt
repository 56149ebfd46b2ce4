/*
 * Describes one serializable theory unit: chapter, prerequisites, content blocks, worked example,
 * pitfall, limitation, linked source and lab ids, diagram and questions.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

/**
 * Because version has a default, decoding input that lacks a version field still succeeds and
 * yields 1.
 */
@Serializable
data class TheoryUnit(
    val id: String,
    val chapter: Int,
    val title: String,
    val outcome: String,
    val prerequisites: List<String>,
    val blocks: List<TheoryBlock>,
    val example: TheoryWorkedExample,
    val pitfall: String,
    val limitation: String,
    val sourceIds: List<String>,
    val labIds: List<String>,
    val diagram: String,
    val questions: List<TheoryQuestion>,
    val version: Int = 1,
)
