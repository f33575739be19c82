/*
 * Boots the Spring application with scheduling enabled, so the periodic update check in
 * UpdaterService runs, and prints a startup confirmation once the bean is constructed.
 */
package com.example.demo;

import jakarta.annotation.PostConstruct;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class AutomatischVeiligUpdatenApplication {

    public static void main(String[] args) {
        SpringApplication.run(AutomatischVeiligUpdatenApplication.class, args);
    }

    /**
     * Runs once after the bean is built.
     */
    @PostConstruct
    public void confirmStartup() {
        System.out.println("✅ Nieuwe versie actief: 1.0.1 - code werkt!");
    }
}
