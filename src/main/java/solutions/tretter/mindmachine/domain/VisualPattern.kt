/*
 * Lists the two visual pattern kinds a session preset can select.
 */
package solutions.tretter.mindmachine.domain

enum class VisualPattern { FLASH, PULSE }
