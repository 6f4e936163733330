/**
 * One slot of the canvas's particle pool. The canvas only fills the pool; no effect uses it yet.
 */
public class Particle {
}
