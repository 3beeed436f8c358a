package dralalio.launcher.backend.model.common

import app.launcher.PrivateConstructorBase
import kotlinx.serialization.Serializable

@Serializable
data class VoteOption(val id: Int, val data: PrivateConstructorBase?)
