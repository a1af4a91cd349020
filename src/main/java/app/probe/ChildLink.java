package app.probe;

/** A child that links a node to each transducer's settings, bound under its slot like TransportConfig. */
public class ChildLink extends Child {
}
