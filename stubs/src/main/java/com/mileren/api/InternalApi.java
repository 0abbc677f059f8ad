// Stand-in for the host: marks a type as internal to the platform.
package com.mileren.api;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface InternalApi {
}
