/*
 * Declares an empty final class in the media package with no members.
 */
package com.obtenex.media;

public final class MediaHelper$$ExternalSyntheticBackport1 {
}
