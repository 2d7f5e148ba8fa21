/*
 * Bridges Android network service discovery and default-network state to a Tauri WebView through
 * long-poll commands. Browsing for SERVICE_TYPE feeds each found instance into resolution, which
 * uses one ServiceInfoCallback per instance on API 34+ and a one-at-a-time resolveService queue
 * before that. Every resolution, loss or browse failure becomes a JSON event pushed into an
 * EventPoll, and discoveryNext drains it. Separately, a default-network callback recomputes the
 * active network's usable addresses. Each real change bumps a sequence number and wakes the
 * networkNext polls waiting past an older value. Discovery state is guarded by the plugin's own
 * monitor and network state by netPoll.
 */
package me.prilevan.mobile.host

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.Executors
import org.json.JSONObject

@TauriPlugin
class DiscoveryPlugin(private val activity: Activity) : Plugin(activity) {

    companion object {
        const val SERVICE_TYPE = "_prilevan._udp"

        @JvmStatic
        fun forwardNetworkNext(plugin: DiscoveryPlugin, invoke: Invoke) = plugin.expireNetworkNext(invoke)
    }

    private val nsd = activity.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Single thread on which the per-instance ServiceInfoCallbacks are delivered on API 34+.
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Receives resolved, removed and browseFailed events, is drained by discoveryNext, and is
     * reset by nsdBrowseStop.
     */
    private val events = EventPoll()
    /**
     * Non-null while a browse is active, so a repeated nsdBrowseStart resolves without starting a
     * second discovery.
     */
    private var discovery: NsdManager.DiscoveryListener? = null

    // Guards netSeq/netAddrs/netHandle and pendingNet.
    private val netPoll = Any()
    /**
     * Only ever increases, by one per detected change after the baseline; clients send back the
     * last value they saw as since.
     */
    private var netSeq = 0L
    /**
     * Stays false until the first refreshNetwork, which records a baseline without counting it as
     * a change.
     */
    private var netKnown = false
    /**
     * Kept sorted so that list equality in refreshNetwork reflects content rather than enumeration
     * order.
     */
    private var netAddrs = listOf<Pair<String, String>>()
    /**
     * -1 stands for no active network, matching the fallback in refreshNetwork.
     */
    private var netHandle = -1L

    // In-flight network-change long-polls: the `since` each waits past, and its invoke.
    private val pendingNet = ArrayList<Pair<Long, Invoke>>()

    // Before API 34 only: the serialised resolve queue.
    private var resolving = false
    /**
     * Capped at 64 entries by resolve; instances found while it is full are dropped and not
     * resolved.
     */
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()

    // API 34+: one callback per discovered instance, keyed by service name.
    private val infoCallbacks = HashMap<String, NsdManager.ServiceInfoCallback>()

    /**
     * Registered lazily by the network commands at most once; onDestroy unregisters it.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    // NsdManager cannot publish a conforming record, so publishing is reported as unsupported.
    private fun canPublish(): Boolean = false

    // --- Discovery listener plumbing ---------------------------------------------------

    private fun hex(bytes: ByteArray): String {
        // Each byte becomes two lowercase hex digits, treated as unsigned; for example the bytes
        // 0x0a and 0xff give "0aff".
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) sb.append("%02x".format(b))
        return sb.toString()
    }

    /**
     * Both the discovery listener and, on API 34+, the per-instance callback call this, so a
     * consumer may see the same removal more than once.
     */
    private fun removed(instance: String) {
        val o = JSObject()
        o.put("kind", "removed")
        o.put("instance", instance)
        // Pushed only while a browse runs, so nothing from a stopped one arrives after its reset.
        synchronized(this) { if (discovery != null) events.push(o) }
    }

    private fun resolve(info: NsdServiceInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            synchronized(this) {
                // A held name means a live callback already reports updates for this instance, so
                // a rediscovery adds nothing.
                if (infoCallbacks.containsKey(info.serviceName)) return
                val cb = object : NsdManager.ServiceInfoCallback {
                    // Frees the name so that a later onServiceFound for the instance can try
                    // again.
                    override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                        synchronized(this@DiscoveryPlugin) {
                            infoCallbacks.remove(info.serviceName)
                        }
                    }
                    // Called on executor, possibly many times per instance; every host address is
                    // passed on and filtered later by usable.
                    override fun onServiceUpdated(serviceInfo: NsdServiceInfo) {
                        resolved(
                            serviceInfo.serviceName,
                            serviceInfo.port,
                            serviceInfo.attributes,
                            serviceInfo.hostAddresses.toList(),
                        )
                    }
                    // Unregisters and frees the name, so an instance that reappears gets a fresh
                    // callback through resolve.
                    override fun onServiceLost() {
                        removed(info.serviceName)
                        synchronized(this@DiscoveryPlugin) {
                            val mapped = infoCallbacks.remove(info.serviceName)
                            if (mapped != null) {
                                try { nsd.unregisterServiceInfoCallback(mapped) } catch (_: Exception) {}
                            }
                        }
                    }
                    override fun onServiceInfoCallbackUnregistered() {}
                }
                // The entry is stored before registering so it exists when callbacks arrive on
                // executor; it is removed again if registration throws.
                infoCallbacks[info.serviceName] = cb
                try {
                    nsd.registerServiceInfoCallback(info, executor, cb)
                } catch (e: Exception) {
                    infoCallbacks.remove(info.serviceName)
                }
            }
            return
        }
        synchronized(this) {
            if (resolveQueue.size < 64) resolveQueue.addLast(info)
            pumpResolveLocked()
        }
    }

    @Suppress("DEPRECATION")
    private fun pumpResolveLocked() {
        if (resolving) return
        val next = resolveQueue.removeFirstOrNull() ?: return
        resolving = true
        try {
            nsd.resolveService(next, object : NsdManager.ResolveListener {
                // Listener callbacks arrive off the caller's thread, so the monitor is taken again
                // before touching the queue.
                private fun done() {
                    synchronized(this@DiscoveryPlugin) {
                        resolving = false
                        pumpResolveLocked()
                    }
                }

                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = done()
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    @Suppress("DEPRECATION")
                    resolved(
                        serviceInfo.serviceName,
                        serviceInfo.port,
                        serviceInfo.attributes,
                        listOfNotNull(serviceInfo.host),
                    )
                    done()
                }
            })
        } catch (e: Exception) {
            // A synchronous throw moves straight on to the next entry, so one bad entry cannot
            // stall the queue; this repeats until a resolve starts or the queue empties.
            resolving = false
            pumpResolveLocked()
        }
    }

    /**
     * TXT entries become {k, v} pairs, with v as hex or JSON null for a key without a value.
     * Addresses that pass usable lose any "%scope" suffix, so "2001:db8::5%wlan0" is sent as
     * "2001:db8::5".
     */
    private fun resolved(
        instance: String,
        port: Int,
        txt: Map<String, ByteArray?>,
        addrs: List<InetAddress>,
    ) {
        val o = JSObject()
        o.put("kind", "resolved")
        o.put("instance", instance)
        o.put("port", port)
        val txtArr = JSArray()
        for ((k, v) in txt) {
            val e = JSObject()
            e.put("k", k)
            e.put("v", if (v == null) JSONObject.NULL else hex(v))
            txtArr.put(e)
        }
        o.put("txt", txtArr)
        val addrArr = JSArray()
        for (a in addrs) if (usable(a)) addrArr.put(a.hostAddress?.substringBefore('%'))
        o.put("addrs", addrArr)
        synchronized(this) { if (discovery != null) events.push(o) }
    }

    /**
     * Rejects loopback, link-local, wildcard and multicast addresses, leaving only those a peer on
     * the network could reach.
     */
    private fun usable(a: InetAddress) =
        !a.isLoopbackAddress && !a.isLinkLocalAddress && !a.isAnyLocalAddress &&
            !(a is Inet6Address && a.isMulticastAddress) &&
            !a.isMulticastAddress

    // --- Network state -----------------------------------------------------------------

    private fun currentAddresses(): List<Pair<String, String>> {
        // Returns empty when there is no active network or no link properties; an unnamed
        // interface is labelled "net".
        val out = ArrayList<Pair<String, String>>()
        val net = cm.activeNetwork ?: return out
        val lp = cm.getLinkProperties(net) ?: return out
        val iface = lp.interfaceName ?: "net"
        for (la in lp.linkAddresses) {
            val a = la.address
            if (usable(a)) a.hostAddress?.let { out.add(iface to it.substringBefore('%')) }
        }
        return out
    }

    private fun ensureNetworkCallback() {
        synchronized(netPoll) {
            // A callback that is already registered is left alone. If registration throws, the
            // field is reset so the next network command retries.
            if (netCallback != null) return
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = refreshNetwork(false)
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                    refreshNetwork(false)
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) =
                    refreshNetwork(false)
                // A loss always counts as a change, even if the recomputed addresses and handle
                // happen to equal the stored ones.
                override fun onLost(network: Network) = refreshNetwork(true)
            }
            netCallback = cb
            try {
                cm.registerDefaultNetworkCallback(cb)
            } catch (_: Exception) {
                netCallback = null
            }
        }
    }

    private fun refreshNetwork(lost: Boolean) {
        val addrs = currentAddresses().sortedBy { "${it.first}${it.second}" }
        val handle = cm.activeNetwork?.networkHandle ?: -1L
        val wake = ArrayList<Invoke>()
        synchronized(netPoll) {
            val changed = lost || handle != netHandle || addrs != netAddrs
            val hadBaseline = netKnown
            netKnown = true
            netAddrs = addrs
            netHandle = handle
            // The first call only stores a baseline. For example, netSeq stays 0 on the first
            // refresh; a later address change makes it 1, which wakes every poll parked with since
            // 0.
            if (!changed || !hadBaseline) return
            netSeq += 1
            val it = pendingNet.iterator()
            while (it.hasNext()) {
                val pair = it.next()
                if (netSeq > pair.first) { wake.add(pair.second); it.remove() }
            }
        }
        // Invokes are answered after releasing netPoll; netState takes the lock again to read a
        // consistent snapshot.
        for (w in wake) w.resolve(netState())
    }

    private fun netState(): JSObject {
        val o = JSObject()
        synchronized(netPoll) {
            o.put("seq", netSeq)
            val arr = JSArray()
            for ((iface, ip) in netAddrs) {
                val e = JSObject()
                e.put("iface", iface)
                e.put("ip", ip)
                arr.put(e)
            }
            o.put("addresses", arr)
        }
        return o
    }

    // --- Commands ----------------------------------------------------------------------

    @Command
    fun nsdCapabilities(invoke: Invoke) {
        // sdkInt tells the client which resolution path is in use; browsing is always reported as
        // available.
        val o = JSObject()
        o.put("sdkInt", Build.VERSION.SDK_INT)
        o.put("canPublish", canPublish())
        o.put("canBrowse", true)
        invoke.resolve(o)
    }

    @Command
    fun nsdBrowseStart(invoke: Invoke) {
        synchronized(this) {
            if (discovery != null) { invoke.resolve(); return }
            val listener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                // Clearing discovery lets a later nsdBrowseStart retry. The browseFailed event
                // carries an empty instance so pollers still receive a well-formed event.
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    synchronized(this@DiscoveryPlugin) { discovery = null }
                    val o = JSObject()
                    o.put("kind", "browseFailed")
                    o.put("instance", "")
                    events.push(o)
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onServiceFound(serviceInfo: NsdServiceInfo) = resolve(serviceInfo)
                override fun onServiceLost(serviceInfo: NsdServiceInfo) =
                    removed(serviceInfo.serviceName)
            }
            try {
                nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
                // Stored only after discoverServices returns without throwing, so a failed start
                // leaves no listener behind.
                discovery = listener
            } catch (e: Exception) {
                invoke.reject("browse failed", "failed"); return
            }
        }
        invoke.resolve()
    }

    @Command
    fun nsdBrowseStop(invoke: Invoke) {
        synchronized(this) {
            // Stop failures are ignored; the per-instance callbacks and the legacy queue are
            // discarded either way.
            discovery?.let { try { nsd.stopServiceDiscovery(it) } catch (_: Exception) {} }
            discovery = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                for (cb in infoCallbacks.values) {
                    try { nsd.unregisterServiceInfoCallback(cb) } catch (_: Exception) {}
                }
            }
            infoCallbacks.clear()
            resolveQueue.clear()
        }
        // Drops queued events and answers any parked discoveryNext with an empty batch, so no
        // results from the stopped browse are delivered.
        events.reset()
        invoke.resolve()
    }

    @Command
    fun nsdPublish(invoke: Invoke) {
        // Publishing is not supported; see canPublish.
        invoke.reject("NsdManager cannot publish a conforming record", "unsupported")
    }

    @Command
    fun nsdUnpublish(invoke: Invoke) = invoke.resolve()

    @Command
    fun discoveryNext(invoke: Invoke) = events.next(invoke)

    @Command
    fun networkSnapshot(invoke: Invoke) {
        // Registers the callback first, then refreshes synchronously, so the first snapshot
        // establishes the baseline and returns the current seq.
        ensureNetworkCallback()
        refreshNetwork(false)
        invoke.resolve(netState())
    }

    @Command
    fun networkNext(invoke: Invoke) {
        // since is the last seq the client saw. With since 3 and netSeq 3 the invoke is parked
        // until refreshNetwork raises netSeq to 4; with netSeq already 4 it is answered at once.
        val args = invoke.parseArgs(NetworkNextArgs::class.java)
        ensureNetworkCallback()
        synchronized(netPoll) {
            if (netSeq > args.since) { invoke.resolve(netState()); return }
            pendingNet.add(args.since to invoke)
        }
        // If no change has answered the long-poll after 25 s, answer it with the current state.
        Handler(Looper.getMainLooper()).postDelayed(InvokeTask(1, this, invoke), 25_000L)
    }

    /** networkNext's timeout, run through InvokeTask kind 1. */
    private fun expireNetworkNext(invoke: Invoke) {
        var wake: Invoke? = null
        synchronized(netPoll) {
            val it = pendingNet.iterator()
            while (it.hasNext()) {
                val pair = it.next()
                // Matching by identity means the timer answers only its own invoke; if a
                // change already woke it, the entry is gone and nothing happens.
                if (pair.second === invoke) { wake = pair.second; it.remove(); break }
            }
        }
        wake?.resolve(netState())
    }

    /**
     * Stops discovery, unregisters the per-instance callbacks, drops the network callback and
     * shuts down the executor that the per-instance callbacks use.
     */
    override fun onDestroy() {
        synchronized(this) {
            discovery?.let { try { nsd.stopServiceDiscovery(it) } catch (_: Exception) {} }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                for (cb in infoCallbacks.values) {
                    try { nsd.unregisterServiceInfoCallback(cb) } catch (_: Exception) {}
                }
            }
            infoCallbacks.clear()
        }
        netCallback?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        executor.shutdown()
    }
}
