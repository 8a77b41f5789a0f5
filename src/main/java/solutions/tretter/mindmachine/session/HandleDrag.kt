/*
 * Marks which handle is being dragged: none, the start or the end.
 */
package solutions.tretter.mindmachine.session

enum class HandleDrag { NONE, START, END }
