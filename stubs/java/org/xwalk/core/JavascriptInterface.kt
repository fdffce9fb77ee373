// Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry serves: marks the
// methods of an object given to addJavascriptInterface that the page's scripts may call.
package org.xwalk.core

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class JavascriptInterface
