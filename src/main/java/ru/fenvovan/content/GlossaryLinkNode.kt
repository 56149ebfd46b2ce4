/*
 * Declares an empty class with no fields, constructor parameters or methods.
 */
package ru.fenvovan.content

class GlossaryLinkNode
