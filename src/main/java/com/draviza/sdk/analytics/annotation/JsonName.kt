package com.draviza.sdk.analytics.annotation

/**
 * The JSON key under which TraceUtil writes the annotated value.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonName(val name: String)
