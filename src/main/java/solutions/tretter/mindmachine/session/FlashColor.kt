/*
 * Three flash colors as plain enum constants: red, green and black.
 */
package solutions.tretter.mindmachine.session

enum class FlashColor { RED, GREEN, BLACK }
