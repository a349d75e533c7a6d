/*
 * Enumerates three deployment targets, each pairing an API base URL with a console base URL that
 * callers read through two getters.
 */
package com.velravel.physicaldistancing.model.enums;

public enum Environment {

    STAGING("https://api-staging.service.example/",
            "https://console-staging.service.example/console/"),

    DEVELOPMENT("https://api-demo.service.example/",
            "https://console-demo.service.example/console/"),

    PRODUCTION( "https://api.service.example/",
                "https://console.service.example/console/");


    /**
     * Every URL ends with a slash, so relative paths can be appended without adding a separator.
     */
    private String baseUrl, baseConsoleUrl;

    Environment(String baseUrl, String baseConsoleUrl) {

        this.baseUrl = baseUrl;
        this.baseConsoleUrl = baseConsoleUrl;
    }

    public String getBaseConsoleUrl() {

        return baseConsoleUrl;
    }

    public String getBaseUrl() {

        return baseUrl;
    }

}
