/*
 * Identifies one of two sides, left or right.
 */
package solutions.tretter.mindmachine.session

enum class Side { LEFT, RIGHT }
