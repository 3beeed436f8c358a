package dralalio.launcher.backend.model.common

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/** The stream's messages under their wire names, for the polymorphic serializers that encodeRequest and StreamModel use with the component's Json. */
val webSocketMessages = SerializersModule {
    polymorphic(WebSocketRequest::class) {
        subclass(GetAllPostIdsRequest::class)
        subclass(GetPostByIdRequest::class)
        subclass(GetVotesForPostRequest::class)
        subclass(VoteRequest::class)
    }
    polymorphic(WebSocketResponse::class) {
        subclass(GetAllPostIdsResponse::class)
        subclass(GetPostByIdResponse::class)
        subclass(GetVotesForPostResponse::class)
        subclass(VoteResponse::class)
    }
}
