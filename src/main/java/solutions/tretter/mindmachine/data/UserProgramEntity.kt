/*
 * Holds one saved user program: its id, display text, complete timeline editor state and sort
 * position.
 */
package solutions.tretter.mindmachine.data

import solutions.tretter.mindmachine.session.TimelineEditorState

data class UserProgramEntity(
    val id: String,
    val name: String,
    val description: String,
    val timeline: TimelineEditorState,
    val sortOrder: Int
)
