/*
 * Plain record tying an attempt id and lesson id to a string payload and a Long updatedAt.
 */
package ru.fenvovan.data

data class AttemptEntity(val id: String, val lessonId: String, val payload: String, val updatedAt: Long)
