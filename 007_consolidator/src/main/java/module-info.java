/**
 * Declares the module's library dependencies and exports its package only to
 * io.siren.federate.core.
 */
module io.siren.federate.consolidator {
    requires org.apache.commons.lang3;
    requires org.apache.logging.log4j;
    requires org.apache.lucene.core;
    requires org.elasticsearch.server;
    requires org.elasticsearch.xcontent;
    exports io.siren.federate.consolidator to io.siren.federate.core;
}
