// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: the user page
// (profile with follow/block state, the user's posts and services, share card), following and
// blocking, and the followed feed.
package com.quadabex.fellow.stubserver

import java.util.WeakHashMap

/** Whom one account follows and has blocked, by account id. */
internal class Relations {
    val follows = LinkedHashSet<String>()
    val blocks = LinkedHashSet<String>()
}

internal object UserRoutes {

    private const val CODE_BAD_PARAMS = 400

    // Keyed by the account object, so the state goes with the accounts when Store is cleared.
    private val relations = WeakHashMap<Account, Relations>()

    fun of(account: Account): Relations = relations.getOrPut(account) { Relations() }

    fun register(s: StubServer) {
        // Posts of the users the caller follows, newest first. Registered before user/{id}/, which
        // would take "like_post" for an id.
        s.route("GET", "user/like_post/") { c ->
            val follows = of(c.me).follows
            StubServer.pageOf(Store.posts.filter { post -> follows.any { it == authorId(post) } && PostRoutes.visible(post, c.me) }, c.page()) { PostRoutes.view(it, c.me) }
        }

        // Registered before AccountRoutes, so this answers user/{id}/: the same User JSON plus the
        // caller's follow and block state towards that user.
        s.route("GET", "user/{id}/") { c ->
            val other = user(c)
            LinkedHashMap(other.view(other === c.me)).apply {
                put("is_like", other.id in of(c.me).follows)
                put("is_block", other.id in of(c.me).blocks)
            }
        }

        // Pinned ones first, then newest first, as Store keeps them.
        s.route("GET", "user/{id}/post/") { c ->
            val id = user(c).id
            val posts = Store.posts.filter { authorId(it) == id && PostRoutes.visible(it, c.me) }
            StubServer.pageOf(posts.sortedByDescending { it["top"] == true }, c.page()) { PostRoutes.view(it, c.me) }
        }

        // The user page asks for the first few (limit); count is always the total.
        s.route("GET", "user/{id}/services/") { c ->
            val id = user(c).id
            val all = Store.services.filter { authorId(it) == id }
            val limit = c.query["limit"]?.toIntOrNull()
            if (limit == null) {
                StubServer.pageOf(all, c.page()) { it }
            } else {
                linkedMapOf("next" to "", "list" to all.take(limit.coerceAtLeast(0)), "count" to all.size, "empty" to null)
            }
        }

        s.route("POST", "user/{id}/like_user/") { c ->
            val other = user(c)
            val like = bool(c, "like")
            if (other === c.me) throw ApiError(400, CODE_BAD_PARAMS, "不能关注自己")
            val follows = of(c.me).follows
            // The counters move only when the state really changes.
            if (like && follows.add(other.id)) {
                c.me.likeCount++
                other.fansCount++
            } else if (!like && follows.remove(other.id)) {
                c.me.likeCount = (c.me.likeCount - 1).coerceAtLeast(0)
                other.fansCount = (other.fansCount - 1).coerceAtLeast(0)
            }
            mapOf("is_like" to like)
        }

        s.route("POST", "user/{id}/block_user/") { c ->
            val other = user(c)
            val block = bool(c, "block")
            if (other === c.me) throw ApiError(400, CODE_BAD_PARAMS, "不能拉黑自己")
            if (block) of(c.me).blocks.add(other.id) else of(c.me).blocks.remove(other.id)
            mapOf("is_block" to block)
        }

        s.route("GET", "user/{id}/share/") { c ->
            val other = user(c)
            linkedMapOf(
                "title" to "${other.nickname}的主页",
                "desc" to other.bio.orEmpty(),
                "thumb" to other.avatar.orEmpty(),
                "link" to "taowo://user/${other.id}/",
            )
        }
    }

    private fun user(c: Call): Account =
        Store.accounts[c.vars["id"]] ?: throw ApiError(404, 404, "您请求的内容不存在或已被删除")

    private fun bool(c: Call, key: String): Boolean = try {
        c.body.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean
    } catch (e: Exception) {
        null
    } ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")

    /** The id in the "user" object of a stored post or service. */
    @Suppress("UNCHECKED_CAST")
    private fun authorId(item: Map<String, Any?>): Any? = (item["user"] as? Map<String, Any?>)?.get("id")
}
