/*
 * Stand-in for the runtime's Invoke (app.tauri.plugin): one call from the page, with its
 * arguments, answered once through resolve or reject; the answer is handed to `send`.
 */
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(
    private val args: JSObject,
    private val send: (ok: Boolean, data: JSObject) -> Unit,
) {
    fun getArgs(): JSObject = args

    /** Fills an `@InvokeArg` class from the arguments by its property names. */
    fun <T> parseArgs(type: Class<T>): T = mapper.readValue(args.toString(), type)

    fun resolve() = resolve(JSObject())

    fun resolve(data: JSObject?) = send(true, data ?: JSObject())

    fun reject(message: String?, code: String?) =
        send(false, JSObject().put("message", message).put("code", code))

    private companion object {
        val mapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
