/**
 * Record class for storing sprite-related information
 */
public final class SpriteRecord {
    // X position of the sprite's left edge
    short x;
    // Y position of the sprite's top edge
    short y;
    // Type identifier for the sprite
    byte typeId;
    // Group identifier for the sprite
    byte group;
    // Animation state of the sprite
    byte state;
    // Direction the sprite is facing
    byte dir;
    // Flags for sprite properties
    byte flags;
    // Width of the sprite in pixels
    short width;
    // Height of the sprite in pixels
    short height;
    // True unless the player stood on this platform at the last check; a fresh contact stores the
    // player's offset on it
    boolean freshContact;
    // Collision type identifier
    byte hitType;
    // Animation frame, 0 or 1
    byte frame;
}
