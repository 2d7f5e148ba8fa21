/*
 * Stand-in for the device's network service discovery (NsdManager), which the host lacks (its own
 * finds nothing, and multicast DNS does not cross this machine's loopback): a Robolectric shadow,
 * named in robolectric.properties, over LocalNetwork, an in-memory local network. A service that
 * another device announces there is found by a running discovery of its type and resolved through
 * a ServiceInfoCallback with its port, TXT entries and addresses; withdrawing it reports it lost.
 */
package me.prilevan.mobile

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NsdManager::class)
class NsdStandIn {
    @Implementation
    fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) =
        LocalNetwork.browse(serviceType, listener)

    @Implementation
    fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) = LocalNetwork.stop(listener)

    @Implementation
    fun registerServiceInfoCallback(info: NsdServiceInfo, executor: Executor, callback: NsdManager.ServiceInfoCallback) =
        LocalNetwork.watch(info.serviceName, executor, callback)

    @Implementation
    fun unregisterServiceInfoCallback(callback: NsdManager.ServiceInfoCallback) = LocalNetwork.unwatch(callback)
}

/** The local network that the stand-in browses: services by instance name. */
object LocalNetwork {
    class Service(val name: String, val type: String, val port: Int, val txt: Map<String, String?>, val addresses: List<InetAddress>)

    private class Watch(val name: String, val executor: Executor, val callback: NsdManager.ServiceInfoCallback)

    private val main = Handler(Looper.getMainLooper())
    private val services = LinkedHashMap<String, Service>()
    private val browsers = LinkedHashMap<NsdManager.DiscoveryListener, String>()
    private val watches = ArrayList<Watch>()

    /** Another device announces a service (or announces it again, changed). */
    fun announce(service: Service) = synchronized(this) {
        services[service.name] = service
        for ((listener, type) in browsers) if (matches(type, service)) found(listener, service)
        for (w in watches) if (w.name == service.name) w.executor.execute { w.callback.onServiceUpdated(info(service, true)) }
    }

    /** The device withdraws its service. */
    fun withdraw(name: String) = synchronized(this) {
        val service = services.remove(name) ?: return@synchronized
        for ((listener, type) in browsers) if (matches(type, service)) main.post { listener.onServiceLost(info(service, false)) }
        for (w in watches) if (w.name == name) w.executor.execute { w.callback.onServiceLost() }
    }

    /** Forgets every service and listener. */
    fun clear() = synchronized(this) {
        services.clear()
        browsers.clear()
        watches.clear()
    }

    internal fun browse(type: String, listener: NsdManager.DiscoveryListener) = synchronized(this) {
        require(listener !in browsers) { "listener already in use" }
        browsers[listener] = type
        main.post { listener.onDiscoveryStarted(type) }
        for (s in services.values) if (matches(type, s)) found(listener, s)
    }

    internal fun stop(listener: NsdManager.DiscoveryListener) = synchronized(this) {
        val type = browsers.remove(listener) ?: throw IllegalArgumentException("listener not registered")
        main.post { listener.onDiscoveryStopped(type) }
    }

    internal fun watch(name: String, executor: Executor, callback: NsdManager.ServiceInfoCallback) = synchronized(this) {
        watches.add(Watch(name, executor, callback))
        val service = services[name]
        if (service == null) executor.execute { callback.onServiceInfoCallbackRegistrationFailed(NsdManager.FAILURE_INTERNAL_ERROR) }
        else executor.execute { callback.onServiceUpdated(info(service, true)) }
    }

    internal fun unwatch(callback: NsdManager.ServiceInfoCallback) = synchronized(this) {
        val w = watches.firstOrNull { it.callback === callback } ?: throw IllegalArgumentException("callback not registered")
        watches.remove(w)
        w.executor.execute { callback.onServiceInfoCallbackUnregistered() }
    }

    private fun found(listener: NsdManager.DiscoveryListener, s: Service) = main.post { listener.onServiceFound(info(s, false)) }

    private fun matches(type: String, s: Service) = type.trimEnd('.') == s.type.trimEnd('.')

    private fun info(s: Service, resolved: Boolean) = NsdServiceInfo().apply {
        serviceName = s.name
        serviceType = s.type
        if (resolved) {
            port = s.port
            for ((k, v) in s.txt) setAttribute(k, v)
            hostAddresses = s.addresses
        }
    }
}
