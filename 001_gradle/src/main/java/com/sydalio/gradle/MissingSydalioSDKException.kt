package com.sydalio.gradle

/**
 * Thrown when the plugin is used without the Sydalio SDK.
 */
class MissingSydalioSDKException() : Exception("The Sydalio Plugin only works together with the Sydalio SDK.")
