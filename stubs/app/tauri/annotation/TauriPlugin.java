// Stand-in for Tauri's Android library (app.tauri.annotation.TauriPlugin), which no registry
// serves: marks a class as a plugin that the Rust side registers.
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TauriPlugin {}
