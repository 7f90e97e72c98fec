package com.syratec.clients.versioning.cloud;

/**
 * Consumer object model.
 */
public class Consumer {
}
