package com.prinotia.app.medicam.model;

/**
 * The camera's system info reply.
 */
public class SystemInfo
{
    public String lastSeen;
}
