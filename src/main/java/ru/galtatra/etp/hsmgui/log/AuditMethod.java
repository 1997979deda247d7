/*
 * Marks a controller method for the audit log; runtime retention lets the interceptor read its
 * action.
 */
package ru.galtatra.etp.hsmgui.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.galtatra.etp.hsmgui.core.log.LogAction;

/**
 * Метод, записываемый в журнал аудита
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuditMethod {

	LogAction action();
}
