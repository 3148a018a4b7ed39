/*
 * Keeps every registered receiver in one process-wide list and calls their matching methods by
 * reflection. Each publish walks each receiver's class chain up to SDKEventReceiver, calls a
 * method at most once per name and parameter types, and fits the arguments to its parameter count.
 * A receiver that throws, or whose method takes the wrong types, is logged, and the remaining
 * methods and receivers still run.
 */
package com.draviza.sdk.event

import com.draviza.sdk.util.LogUtil
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide event bus: publish(event, args) calls every registered receiver's
 * `@Subscribe(event = N)` methods, private or package-private ones included, with the arguments.
 */
class EventPublisher private constructor() {
    /**
     * Copy-on-write, so a receiver that registers or unregisters during a publish does not change
     * the list being walked.
     */
    private val receivers = CopyOnWriteArrayList<SDKEventReceiver>()

    fun register(receiver: SDKEventReceiver) {
        receivers.addIfAbsent(receiver)
    }

    fun unregister(receiver: SDKEventReceiver) {
        receivers.remove(receiver)
    }

    fun publish(event: Int, vararg args: Any?) {
        for (receiver in receivers) {
            // Tracked per receiver, so two receivers with the same method are both called.
            val called = HashSet<String>()
            var type: Class<*>? = receiver.javaClass
            while (type != null && type != SDKEventReceiver::class.java) {
                for (method in type.declaredMethods) {
                    if (method.getAnnotation(Subscribe::class.java)?.event != event) continue
                    // An overriding method is reached once, through the most derived class.
                    if (!called.add(method.name + method.parameterTypes.contentToString())) continue
                    method.isAccessible = true
                    try {
                        // Arguments are padded with nulls or cut to fit; for example,
                        // publish(4002, "msg") calls a method with no parameters with none, and
                        // one with two parameters with "msg" and null.
                        method.invoke(receiver, *args.copyOf(method.parameterCount))
                    } catch (e: InvocationTargetException) {
                        LogUtil.e("event $event: ${e.targetException}")
                    } catch (e: IllegalArgumentException) {
                        // This also covers a null padded into a primitive parameter.
                        LogUtil.e("event $event: ${method.name} does not take ${args.toList()}")
                    }
                }
                type = type.superclass
            }
        }
    }

    companion object {
        private val publisher = EventPublisher()

        @JvmStatic
        fun instance(): EventPublisher = publisher
    }
}
