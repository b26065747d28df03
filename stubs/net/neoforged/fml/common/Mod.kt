// Stand-in for the host (NeoForge's loader): marks the class that the loader constructs.
package net.neoforged.fml.common

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Mod(val value: String)
