/*
 * Lists four HTTP methods that a request can be tagged with.
 */
package com.velravel.physicaldistancing.model.enums;

public enum RequestType {

    GET,
    POST,
    PUT,
    DELETE

}
