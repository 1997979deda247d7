/*
 * Boots the root CA web application, either standalone through main or as a WAR inside a servlet
 * container via SpringBootServletInitializer. The annotations bring the configuration together:
 * imported configuration classes, JPA repositories and entities split into core and root packages,
 * component scanning of the web controllers and the core/impl services, two classpath property
 * files and an XML bean definition file, with scheduled tasks enabled.
 */
package ru.galtatra.etp.hsmgui;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

import ru.galtatra.etp.hsmgui.core.DataSourceConfig;
import ru.galtatra.etp.hsmgui.impl.service.core.config.HSMConfiguration;

@SpringBootApplication
@Import({
	DataSourceConfig.class, // настройка подключения к БД
	MvcWebConfig.class, // настройка Spring и веб-контролеров
	SecurityConfig.class,
    SchedulingConfiguration.class,
    HSMConfiguration.class    
    })
@EnableJpaRepositories(basePackages = { 
	"ru.galtatra.etp.hsmgui.core.repository.core",
	"ru.galtatra.etp.hsmgui.core.repository.root" 
	})
@ComponentScan(basePackages = {
	"ru.galtatra.etp.hsmgui.web",
	"ru.galtatra.etp.hsmgui.core.service.core",
	"ru.galtatra.etp.hsmgui.core.service.root",
	"ru.galtatra.etp.hsmgui.impl.service.core",
	"ru.galtatra.etp.hsmgui.impl.service.root"	
	})
@EntityScan(basePackages = { 
	"ru.galtatra.etp.hsmgui.core.entities.core",
	"ru.galtatra.etp.hsmgui.core.entities.root" 
	})
@PropertySource({ 
	"classpath:/application.properties",
	"classpath:/ca.properties"
})
@ImportResource({"classpath:/spring/business-config.xml"})
@EnableScheduling
public class RootCAApplication extends SpringBootServletInitializer {

    // Standalone entry point; command-line arguments go to Spring Boot, which can use them to
    // override properties.
    public static void main(String[] args) {
        SpringApplication.run(RootCAApplication.class, args);
    }
    
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        // Used for WAR deployment: container-driven startup registers this same class as the
        // configuration source, so the annotations above apply in both launch modes.
        return application.sources(RootCAApplication.class);
    }
    
}
