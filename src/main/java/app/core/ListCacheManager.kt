/*
 * Keeps a list of T serialized as one string in SharedPreferences under `key`, with a page number
 * and a no-more-pages flag stored under keys derived from it. `save` serializes a plain ArrayList
 * copy and `load` reverses it. On API Q and later both go through ObjectSerializer and ByteCodec;
 * below Q they use Java object streams through a temporary file and Base64. `update` is a load,
 * replace and save cycle, and `clear` drops the list and the paging state together.
 */
package app.core

import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import app.courses.Course
import app.courses.Mission
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Subclasses supply the preferences store and `key`; `key` also prefixes the paging keys.
 */
abstract class ListCacheManager<T> {

    abstract val preferences: SharedPreferences
    abstract val key: String
    /**
     * For key "courses" the derived keys are "courses_page" and "courses_noMorePage".
     */
    private val pageKey by lazy {
        key + "_page"
    }
    private val noMorePageKey by lazy {
        key + "_noMorePage"
    }

    /**
     * Reads 0 until `setPage` has been called.
     */
    val page: Int
        get() = preferences.getInt(pageKey, 0)

    val noMorePage: Boolean
        get() = preferences.getBoolean(noMorePageKey, false)


    /**
     * `apply` writes to disk asynchronously, but the `page` getter sees the new value immediately.
     */
    fun setPage(page: Int) {
        preferences.edit()
                .putInt(pageKey, page)
                .apply()
    }

    fun setNoMorePage(noMore: Boolean) {
        preferences.edit()
                .putBoolean(noMorePageKey, noMore)
                .apply()
    }

    /**
     * After this, `load` returns an empty list, `page` reads 0 and `noMorePage` reads false.
     */
    fun clear() {
        preferences.edit()
                .remove(key)
                .remove(pageKey)
                .remove(noMorePageKey)
                .apply()
    }


    /**
     * Returns an empty list when nothing is stored or when decoding fails; the element cast is
     * unchecked, so a wrong element type only fails later on access.
     */
    fun load(): ArrayList<T> {
        val serialized = preferences.getString(key, null)
        if (serialized != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val item = ObjectSerializer.deserialize(ByteCodec.decode(serialized))!!
                    @Suppress("UNCHECKED_CAST")
                    return item as ArrayList<T>
                } catch (e: SerializationException) {
                    e.printStackTrace()
                    return arrayListOf()
                }

            } else {
                val bytes = Base64.decode(serialized, Base64.DEFAULT)
                // The decoded bytes are written to a temporary file and read back through an
                // ObjectInputStream.
                val type = File.createTempFile("cachedList", "get")
                var fi: FileInputStream? = null
                var oi: ObjectInputStream? = null
                try {
                    type.writeBytes(bytes)
                    fi = FileInputStream(type)
                    oi = ObjectInputStream(fi)
                    val item = oi.readObject()
                    @Suppress("UNCHECKED_CAST")
                    val list = item as ArrayList<T>
                    return list
                } catch (e: IOException) {
                    e.printStackTrace()
                    return arrayListOf()
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                    return arrayListOf()
                } finally {
                    oi?.close()
                    fi?.close()
                    type.delete()
                }
            }

        } else {
            return arrayListOf()
        }
    }


    fun save(list: ArrayList<T>) {
        val serialized: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Copying into a new ArrayList means the stored object is a plain ArrayList even if
            // the caller passed a subclass.
            serialized = ByteCodec.encode(ObjectSerializer.serialize(ArrayList(list)))
        } else {
            val unmodifiableList = ArrayList(list)
            val type = File.createTempFile("cachedList", "set")
            val fo = FileOutputStream(type)
            val oo = ObjectOutputStream(fo)
            oo.writeObject(unmodifiableList)
            // Closing the object stream flushes its buffered bytes to the file before `readBytes`
            // reads it back.
            oo.close()
            fo.close()
            val bytes = type.readBytes()
            serialized = Base64.encodeToString(bytes, Base64.DEFAULT)
            type.delete()
        }

        // Only the list is overwritten; the page and flag entries keep their values.
        preferences.edit().apply {
            putString(key, serialized)
            apply()
        }
    }


    /**
     * Replaces the cached item that has the same id as [entity] and saves the list.
     */
    fun update(entity: T?) {
        entity ?: return
        val list = load()
        // Courses match by `id` and Missions by `missionId`; any other element type never matches,
        // so nothing is saved.
        val index = list.indexOf(list.firstOrNull { item ->
            if (item is Course && entity is Course) {
                item.id == entity.id
            } else if (item is Mission && entity is Mission) {
                item.missionId == entity.missionId
            } else {
                false
            }
        })
        // An entry that is not already cached is not appended.
        if (index > -1) {
            list[index] = entity
            save(list)
        }
    }
}
