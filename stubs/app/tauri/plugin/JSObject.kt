/*
 * Stand-in for the runtime's JSObject and JSArray (app.tauri.plugin): org.json types whose put
 * returns the JSObject, so calls chain.
 */
package app.tauri.plugin

import org.json.JSONArray
import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Double): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}

class JSArray : JSONArray()
