/*
 * Wraps one importRawNameNoTimeout call for TimeLimitedTask, storing any exception in the caller's
 * one-element array and returning null, so importRawName can rethrow runtime exceptions.
 */
package beldetia.naming.document;

import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;

class ExtractorClosure implements TimeLimitedTask.Function {
    final String name;
    final Exception[] thrown;
    final Extractor extractor;

    ExtractorClosure(Extractor extractor, String name, Exception[] thrown) {
        this.extractor = extractor;
        this.name = name;
        this.thrown = thrown;
    }

    public Object run() {
        try {
            return extractor.importRawNameNoTimeout(name);
        } catch (Exception e) {
            thrown[0] = e;
            return null;
        }
    }
}
