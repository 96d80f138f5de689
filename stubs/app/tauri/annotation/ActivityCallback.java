// Stand-in for Tauri's Android library (app.tauri.annotation.ActivityCallback), which no registry
// serves: marks the plugin method, named in Plugin.e, that receives an activity's result.
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActivityCallback {}
