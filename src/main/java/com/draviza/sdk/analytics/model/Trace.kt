/*
 * Empty abstract base extended by BBGEvent and Environment as their common supertype.
 */
package com.draviza.sdk.analytics.model

abstract class Trace
