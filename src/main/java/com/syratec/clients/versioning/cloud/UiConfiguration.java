/*
 * Empty public class; it declares no fields, methods or constructors.
 */
package com.syratec.clients.versioning.cloud;

public class UiConfiguration {

}
