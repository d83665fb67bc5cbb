package com.garrobex.mobile.sdk.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a type that the SDK's callers may use. */
@Documented
@Target(ElementType.TYPE)
public @interface PublicApi {
}
