package ru.galtatra.etp.hsmgui.core;

import org.springframework.context.annotation.Configuration;

/**
 * Настройка БД
 */
@Configuration
public class DataSourceConfig {
}
