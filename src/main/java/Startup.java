/**
 * Made once when the canvas is built; the canvas does nothing more with it.
 */
public class Startup {
}
