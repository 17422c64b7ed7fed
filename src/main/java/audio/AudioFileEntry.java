package audio;

/** An audio file already present, known by its file name. */
public class AudioFileEntry {
    private final String name;

    public AudioFileEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
