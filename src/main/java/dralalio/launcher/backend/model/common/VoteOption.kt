package dralalio.launcher.backend.model.common

import kotlinx.serialization.json.JsonElement as PrivateConstructorBase // the vote option's data: any JSON
import kotlinx.serialization.Serializable

/**
 * data may hold any JSON value, or null; no shape is enforced.
 */
@Serializable
data class VoteOption(val id: Int, val data: PrivateConstructorBase?)
