/*
 * An empty report store, and a sender that keeps a reference to one.
 */
package reports

class ReportStore

class ReportSender(val store: ReportStore)
