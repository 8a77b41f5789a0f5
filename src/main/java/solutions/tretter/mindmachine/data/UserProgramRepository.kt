/*
 * Keeps the user's custom programs as one JSON array string under a single preferences key and
 * exposes them as a flow of entities. Reads go through parsePrograms, which builds each timeline
 * with parseTimeline, parseCurve and parseFlashSequence. Writes go through toJson and its array
 * helpers, which emit the same key names. Both upsert and delete rewrite the whole array inside
 * one DataStore edit, so the JSON keys and enum constant names on both sides must stay in step.
 */
package solutions.tretter.mindmachine.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import solutions.tretter.mindmachine.session.FlashPaletteColor
import solutions.tretter.mindmachine.session.FlashSequenceRow
import solutions.tretter.mindmachine.session.TimelineCurve
import solutions.tretter.mindmachine.session.TimelineEditorState
import solutions.tretter.mindmachine.session.TimelinePoint
import solutions.tretter.mindmachine.session.TimelineSelection
import solutions.tretter.mindmachine.session.TimelineViewport
import solutions.tretter.mindmachine.session.defaultFlashSequence

class UserProgramRepository(
    private val context: Context
) {
    /**
     * Re-parses the whole array on each DataStore emission; a missing, blank or unreadable value
     * shows up as an empty list, not an error.
     */
    val userPrograms: Flow<List<UserProgramEntity>> = context.programDataStore.data.map { prefs ->
        parsePrograms(prefs[Keys.programsJson])
    }

    suspend fun upsert(program: UserProgramEntity) {
        // Parsing and writing both happen inside the edit block, so the read-modify-write works on
        // the latest stored value, not a stale copy from the flow.
        context.programDataStore.edit { prefs ->
            val current = parsePrograms(prefs[Keys.programsJson]).toMutableList()
            // A program with the same id is replaced in place; otherwise the new one is appended,
            // though toJson reorders everything by sortOrder when writing.
            val index = current.indexOfFirst { it.id == program.id }
            if (index >= 0) {
                current[index] = program
            } else {
                current += program
            }
            prefs[Keys.programsJson] = toJson(current)
        }
    }

    suspend fun delete(id: String) {
        context.programDataStore.edit { prefs ->
            val current = parsePrograms(prefs[Keys.programsJson]).filterNot { it.id == id }
            prefs[Keys.programsJson] = toJson(current)
        }
    }

    private fun parsePrograms(raw: String?): List<UserProgramEntity> {
        if (raw.isNullOrBlank()) return emptyList()
        // Any exception from any entry, such as a missing required key or an unknown enum name,
        // makes the whole result empty rather than skipping that entry.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    // Entries lacking sortOrder get 1000 plus their index, so an entry at index 2
                    // without one sorts as 1002.
                    add(
                        UserProgramEntity(
                            id = o.getString("id"),
                            name = o.getString("name"),
                            description = o.optString("description", "Custom program"),
                            timeline = parseTimeline(o.getJSONObject("timeline")),
                            sortOrder = o.optInt("sortOrder", 1000 + i)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun parseTimeline(o: JSONObject): TimelineEditorState {
        val duration = o.getInt("durationSec")
        // Optional fields fall back to defaults: a 60-second granularity, normalized against the
        // duration, a selection from 0 to the full duration, a viewport starting at 0 that shows
        // 600 seconds, and the VISUAL_LEFT curve. Playback state is never restored, so loaded
        // timelines start stopped at 0.
        val state = TimelineEditorState(
            durationSec = duration,
            curveGranularitySec = TimelineEditorState.normalizeGranularitySec(
                granularitySec = o.optInt("curveGranularitySec", 60),
                durationSec = o.getInt("durationSec")
            ),
            flashSequence = parseFlashSequence(o.optJSONArray("flashSequence")),
            selection = TimelineSelection(
                startSec = o.optInt("selectionStartSec", 0),
                endSec = o.optInt("selectionEndSec", o.getInt("durationSec"))
            ),
            viewport = TimelineViewport(
                startSec = o.optDouble("viewportStartSec", 0.0).toFloat(),
                secondsPerScreen = o.optDouble("viewportSecondsPerScreen", 600.0).toFloat()
            ),
            activeCurve = TimelineEditorState.ActiveCurve.valueOf(
                o.optString("activeCurve", TimelineEditorState.ActiveCurve.VISUAL_LEFT.name)
            ),
            visualLeft = parseCurve(o, "visualLeft"),
            visualRight = parseCurve(o, "visualRight"),
            audioLeft = parseCurve(o, "audioLeft"),
            audioRight = parseCurve(o, "audioRight"),
            isPlaying = false,
            playheadSec = 0f
        )
        // The built state goes through setDurationSec with the stored duration before it is
        // returned, so whatever that method applies to a duration also applies to loaded data.
        return state.setDurationSec(o.getInt("durationSec"))
    }

    private fun parseCurve(obj: JSONObject, key: String): TimelineCurve {
        // Each of the four curve keys is required; a missing one throws, and parsePrograms then
        // returns an empty list.
        val arr = obj.getJSONArray(key)
        val points = buildList {
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                add(
                    TimelinePoint(
                        tSec = p.getInt("t"),
                        value01 = p.getDouble("v").toFloat()
                    )
                )
            }
        }
        return TimelineCurve(points)
    }

    private fun toJson(programs: List<UserProgramEntity>): String {
        val root = JSONArray()
        // Programs are written sorted by sortOrder; sortedBy is stable, so programs with equal
        // sortOrder keep their current list order.
        programs.sortedBy { it.sortOrder }.forEach { program ->
            val p = JSONObject()
            p.put("id", program.id)
            p.put("name", program.name)
            p.put("description", program.description)
            p.put("sortOrder", program.sortOrder)
            val t = JSONObject()
            t.put("durationSec", program.timeline.durationSec)
            t.put("curveGranularitySec", program.timeline.curveGranularitySec)
            t.put("flashSequence", flashSequenceArray(program.timeline.flashSequence))
            t.put("selectionStartSec", program.timeline.selection.startSec)
            t.put("selectionEndSec", program.timeline.selection.endSec)
            t.put("viewportStartSec", program.timeline.viewport.startSec)
            t.put("viewportSecondsPerScreen", program.timeline.viewport.secondsPerScreen)
            t.put("activeCurve", program.timeline.activeCurve.name)
            t.put("visualLeft", pointsArray(program.timeline.visualLeft))
            t.put("visualRight", pointsArray(program.timeline.visualRight))
            t.put("audioLeft", pointsArray(program.timeline.audioLeft))
            t.put("audioRight", pointsArray(program.timeline.audioRight))
            p.put("timeline", t)
            root.put(p)
        }
        return root.toString()
    }

    private fun pointsArray(curve: TimelineCurve): JSONArray {
        val arr = JSONArray()
        // The keys t and v must match parseCurve; value01 is widened to Double here and narrowed
        // back to Float on read.
        curve.points.forEach { p ->
            arr.put(JSONObject().put("t", p.tSec).put("v", p.value01.toDouble()))
        }
        return arr
    }

    private fun parseFlashSequence(arr: JSONArray?): List<FlashSequenceRow> {
        // A missing or empty array yields the default sequence, and row fields left out default to
        // split screen with RED on the left and GREEN on the right.
        if (arr == null || arr.length() == 0) return defaultFlashSequence()
        return buildList {
            for (i in 0 until arr.length()) {
                val row = arr.getJSONObject(i)
                add(
                    FlashSequenceRow(
                        splitScreen = row.optBoolean("splitScreen", true),
                        leftColor = FlashPaletteColor.valueOf(row.optString("leftColor", FlashPaletteColor.RED.name)),
                        rightColor = FlashPaletteColor.valueOf(row.optString("rightColor", FlashPaletteColor.GREEN.name))
                    )
                )
            }
        }.ifEmpty { defaultFlashSequence() }
    }

    private fun flashSequenceArray(sequence: List<FlashSequenceRow>): JSONArray {
        val arr = JSONArray()
        // Colors are stored by enum name, so renaming a FlashPaletteColor constant makes rows
        // stored under the old name fail valueOf on read.
        sequence.forEach { row ->
            arr.put(
                JSONObject()
                    .put("splitScreen", row.splitScreen)
                    .put("leftColor", row.leftColor.name)
                    .put("rightColor", row.rightColor.name)
            )
        }
        return arr
    }

    private object Keys {
        /**
         * The entire program list lives under this one string key.
         */
        val programsJson = stringPreferencesKey("user_programs_json")
    }
}
