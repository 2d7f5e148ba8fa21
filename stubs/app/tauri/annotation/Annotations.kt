/*
 * Stand-in for the runtime's annotations (app.tauri.annotation): the marks that PluginManager reads
 * by reflection at run time.
 */
package app.tauri.annotation

/** Marks a plugin class. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin

/** Marks a method that the page can call as `plugin:<name>|<method>`. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Command

/** Marks a method that takes `(Invoke, ActivityResult)` after `startActivityForResult`. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ActivityCallback

/** Marks a class that `Invoke.parseArgs` fills from the command's arguments. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class InvokeArg
