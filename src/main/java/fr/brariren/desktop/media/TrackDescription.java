/*
 * Pairs a numeric track id with its readable description.
 */
package fr.brariren.desktop.media;

public record TrackDescription(int id, String description) {}
