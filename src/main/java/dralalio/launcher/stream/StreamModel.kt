/*
 * Keeps a feed of posts in sync with a server over a WebSocket and feeds them to a RecyclerView
 * adapter. When the socket opens, the model asks for all post ids changed since the last saved
 * sync time. handleMessage decodes each reply by its response type. An ids reply replaces postIds,
 * saves them, then lets refreshPosts request up to eight posts the list lacks. Post replies go
 * into both the id-keyed posts map and the adapter's sorted list, and vote replies update a held
 * post in place. Every request goes through sendRequest, which only sends while webSocket is set.
 */
package dralalio.launcher.stream

import android.app.Application
import android.os.Handler
import android.util.SparseArray
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.backend.model.common.GetAllPostIdsRequest
import dralalio.launcher.backend.model.common.GetAllPostIdsResponse
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.GetVotesForPostRequest
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.RequestEncoder
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.core.LauncherApplication
import java.util.Collections
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.PolymorphicSerializer
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import timber.log.Timber

class StreamModel(application: Application) : AndroidViewModel(application) {
    val app = LauncherApplication.getComponent(application)
    /**
     * Set only in onOpen and cleared on close or failure, so its presence is what lets sendRequest
     * send anything.
     */
    internal var webSocket: WebSocket? = null
    private val webSocketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Each incoming frame is decoded and applied in a coroutine launched on app rather
            // than inside the listener callback.
            app.launch { handleMessage(text) }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            this@StreamModel.webSocket = webSocket
            // Post ids are requested here because before the socket is stored every send returns
            // false.
            refreshPostIds()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            log(TAG, "WS: Socket closed, reason $reason")
            this@StreamModel.webSocket = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Clearing the field first lets the delayed connect take its new-socket branch.
            this@StreamModel.webSocket = null
            // Retry connecting after a short delay
            handler.postDelayed(this@StreamModel::connect, 1000L)
        }
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * model.
     */
    internal val handler = Handler()

    /**
     * postIds is the server's id list from the last successful ids reply; posts maps id to
     * ClientPost so vote replies can find their target.
     */
    internal val postIds = ArrayList<Int>()
    internal val posts = SparseArray<ClientPost>()

    val postList: PostAdapter = PostAdapter(this)

    private val refreshing = MutableLiveData<Boolean>()

    init {
        connect()
        app.launch {
            val t = withContext(Dispatchers.IO) { app.updateChecker.getFirstStartTime() }
            val post = ClientPost.createLocal("Installed Niagara Launcher!", t)
            postList.posts.add(post)
        }
    }

    fun refreshPostIds() {
        refreshing.value = true
        app.launch {
            // A missing value gives 0, so a first sync asks for ids from time zero.
            val lastSync = app.preferences.getLong("dralalio.launcher.key.STREAM_LAST_SYNC_TIME", 0L)
            val request = GetAllPostIdsRequest(lastSync)
            // When nothing can be sent, the list is still topped up from the ids already held.
            if (!sendRequest(request)) refreshPosts()
        }
    }

    /**
     * Requests at most eight posts per call. On an empty list it takes the first ids in server
     * order. Otherwise it drops ids already shown and requests the largest remaining ones.
     * Example: postIds [3, 9, 5, 12] with 9 shown leaves [3, 5, 12], and requests go out for 12, 5
     * and 3.
     */
    private suspend fun refreshPosts() {
        withContext(Dispatchers.IO) {
            postList.posts.apply {
                // The copy is consumed by removals, so postIds itself stays intact.
                val ids = ArrayList(postIds)

                // Re-sorting before the binary search guarantees the newest-first order the search
                // relies on.
                sortDescending()

                if (isEmpty()) {
                    log(TAG, "Got empty list of posts")
                    var i = 0
                    while (i < min(8, ids.size)) {
                        val nextId = ids.removeAt(0)
                        log(TAG, "Automatically requesting post with id $nextId")
                        requestPost(nextId)
                        i += 1
                    }
                } else {
                    for (i in 0 until postIds.size) {
                        var index: Int
                        // An absent id yields a negative insertion point, which fails the indices
                        // check, so only ids really present are removed.
                        while (ids.removeIf { anInt ->
                                    index = binarySearch(anInt, Collections.reverseOrder())
                                    return@removeIf index in indices && this[index].id == anInt
                            });
                    }
                    // Sort in ascending order so we remove from the end
                    ids.sort()

                    var i = 0
                    while (i < min(8, ids.size)) {
                        val nextId = ids.removeAt(ids.size - 1)
                        log(TAG, "Automatically requesting post with id $nextId")
                        requestPost(nextId)
                        i += 1
                    }
                }
            }
        }
        // Runs after the IO block returns to the caller's context, since LiveData.setValue must be
        // called on the main thread.
        refreshing.value = false
    }

    fun connect() {
        if (!app.connectivity.isConnected()) {
            // A new socket is opened only when none is held; otherwise reconnecting is left to
            // onFailure's delayed retry.
            if (webSocket == null) {
                val request = Request.Builder().url("https://stream.example/api").build()
                app.httpClient.newWebSocket(request, webSocketListener)
                log(TAG, "Attempting to connect to server...")
            } else log(TAG, "Waiting for auto-reconnect")
        } else log(TAG, "No connection - delay connection attempts")
    }

    private suspend fun sendRequest(request: WebSocketRequest): Boolean {
        val json = withContext(Dispatchers.IO) {
            RequestEncoder.encodeRequest(request, app.json)
        }
        // OkHttp's send returns false when the socket is closing or its queue is full, and a null
        // socket also gives false.
        return webSocket?.send(json) == true
    }

    internal suspend fun requestPost(postId: Int) {
        log(TAG, "WS: Requesting post with id $postId")
        // The send result is dropped, so a post that could not be requested is simply retried on a
        // later refresh.
        sendRequest(GetPostByIdRequest(postId))
    }

    fun requestVotesForPost(postId: Int) {
        app.launch { sendRequest(GetVotesForPostRequest(postId)) }
    }

    suspend fun handleMessage(message: String) {
        val response = withContext(Dispatchers.IO) {
            app.json.decodeFromString(PolymorphicSerializer(WebSocketResponse::class), message)
        }
        if (response is GetAllPostIdsResponse) {
            log(TAG, "WS[get_post_ids]: Got response, status ${response.responseType}")
            when (response.responseType) {
                200 -> {
                    postIds.clear()
                    // A null id list is stored as empty.
                    postIds.addAll(response.ids.orEmpty())
                    app.preferences.edit {
                        // An empty reply leaves the previously saved id string untouched, while
                        // the sync time is always advanced.
                        if (postIds.isNotEmpty()) putString("dralalio.launcher.key.STREAM_POST_IDS", postIds.joinToString(","))
                        putLong("dralalio.launcher.key.STREAM_LAST_SYNC_TIME", System.currentTimeMillis())
                    }
                }
                // Status codes other than 200 and 400 leave postIds unchanged, and refreshPosts
                // still runs below.
                400 -> throw RuntimeException("Implementation error - this should never happen")
            }
            refreshPosts()
        } else if (response is GetPostByIdResponse) {
            when (response.responseType) {
                200 -> {
                    // A 200 reply without data throws here.
                    val post = response.data!!
                    val clientPost = ClientPost(post)
                    posts.put(post.id, clientPost)
                    postList.posts.add(clientPost)
                    withContext(Dispatchers.IO) {
                        postList.posts.sortDescending()
                    }
                }
                400 -> throw RuntimeException("Implementation error - this should never happen")
            }
        } else if (response is GetVotesForPostResponse) {
            when (response.responseType) {
                // Votes for ids never fetched from the server are ignored because the map has no
                // entry for them.
                200 -> posts.get(response.id)?.let { post ->
                    post.voteCounts = response.voteData
                    postList.notifyItemChanged(postList.posts.indexOf(post))
                }
                400 -> throw RuntimeException("Implementation error - this should never happen")
            }
        }
    }

}

private const val TAG = "StreamModel"

/**
 * Every message is written at debug level under the given tag.
 */
private fun log(tag: String, message: String) = Timber.tag(tag).d(message)

// The posts' SortedList in the forms that the model calls it: the list orders itself newest first by its ItemCallback.
private fun SortedList<ClientPost>.sortDescending() = replaceAll(List(size(), ::get))
private fun SortedList<ClientPost>.isEmpty() = size() == 0
private val SortedList<ClientPost>.indices get() = 0 until size()
/**
 * Rebuilds the id list on each call and searches it with the caller's comparator.
 */
private fun SortedList<ClientPost>.binarySearch(id: Int, order: Comparator<Int>) = List(size()) { get(it).id }.binarySearch(id, order)
private val ClientPost.id get() = post.id
