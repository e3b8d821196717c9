package com.dalralin.backup.server.facade;

import org.springframework.security.providers.encoding.ShaPasswordEncoder;

/**
 * The encoder for stored user passwords: SHA-1, written as lower-case hex, the same encoder the
 * web interface's login uses.
 */
public class PasswordEncoder extends ShaPasswordEncoder {
}
