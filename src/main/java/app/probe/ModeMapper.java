package app.probe;

/** Maps a device value (an angle, a level) to the mode code its command carries. */
public interface ModeMapper {
    int map(float value, int mode);
}
