/** Placeholder: writes nothing yet. */
public class ResourceGen {
    public static void main(String[] args) {
    }
}
