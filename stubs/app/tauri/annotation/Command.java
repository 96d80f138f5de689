// Stand-in for Tauri's Android library (app.tauri.annotation.Command), which no registry serves:
// marks a plugin method that the web front end calls by name.
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {}
