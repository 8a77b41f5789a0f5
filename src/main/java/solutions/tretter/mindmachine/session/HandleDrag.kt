package solutions.tretter.mindmachine.session

/**
 * Three states, where NONE means no handle is being dragged.
 */
private enum class HandleDrag { NONE, START, END }
