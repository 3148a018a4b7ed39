package com.draviza.sdk.event

/**
 * Marks a receiver method that EventPublisher calls when the event with this number is published.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe(val event: Int)
