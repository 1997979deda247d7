package ru.galtatra.etp.hsmgui;

import org.springframework.context.annotation.Configuration;

/**
 * Настройка планировщика задач
 */
@Configuration
public class SchedulingConfiguration {
}
