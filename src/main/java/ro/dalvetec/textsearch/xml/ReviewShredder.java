/*
 * Turns review markers, given as SAX processing instructions whose targets start with "oxy_", into
 * separate Lucene documents. A delete marker becomes a finished document at once. A comment,
 * insert or highlight start marker opens a pending document, which gathers every character event
 * until an end marker of the same kind and mid closes it. Quoted key and value pairs in the
 * instruction data become fields, and each created document takes the next value of a shared
 * position counter. Finished documents pile up until getLuceneDocuments is read after the parse.
 */
package ro.dalvetec.textsearch.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TextSearchEqualer;
import ro.dalvetec.textsearch.util.TrimUtil;

public class ReviewShredder extends DefaultHandler {
       private static final Logger logger = LoggerFactory.getLogger(ReviewShredder.class.getName());
       private static final String REVIEW_ID = "__mid__";
       /**
        * Read by SimpleDateFormat: date digits, a literal T, time digits and a numeric zone offset
        * such as +0200.
        */
       public static final String TIMESTAMP_FORMAT = "yyyyMMdd'T'HHmmssZ";
       /**
        * Shared empty result for a handler that never saw an oxy_ instruction, so callers get the
        * same list instance each time.
        */
       private static final List<Document> EMPTY_DOCS = new ArrayList<Document>(0);
       /**
        * Created on the first timestamp attribute and reused for later ones.
        */
       private SimpleDateFormat dateFormat;
       /**
        * Compiled on the first oxy_ instruction; matches name="value" pairs with a lazy word name
        * and a value that cannot contain a double quote.
        */
       private Pattern kvPattern;
       /**
        * Review document whose text is still being gathered from character events between its
        * start and end markers.
        */
       private static final class UnderConstructionDocument {
           private StringBuilder buff;
           private Document doc;
           public UnderConstructionDocument(Document doc){
               this.doc = doc;
           }
           public void addText(char[] ch, int start, int length){
               if(buff == null){
                   // Created on the first text only, so a range with no characters keeps buff null
                   // and getText yields an empty string.
                   buff = new StringBuilder(length);
               }
               buff.append(ch, start, length);
           }
           public Document getDocument(){
               return doc;
           }
           public String getText(){
               String txt;
               if(buff == null){
                   txt = "";
                 }else{
                     txt = buff.toString();
                 }
               return txt;
           }
    
       }
       /**
        * Pending documents in the order their start markers arrived; a document leaves the list
        * when a matching end marker is seen.
        */
       private List<UnderConstructionDocument> underConstructionList;
       /**
        * Null until the first oxy_ instruction or the first finished range.
        */
       private List<Document> documents;
       private Normalizer normalizer;
       private int descriptionMaxLength;
       /**
        * Order counter shared by delete, highlight, comment and insert documents, starting at 0; a
        * custom start without the highlight type does not use a value.
        */
       private int relativePosition;
       public ReviewShredder(int descriptionMaxLength){
           underConstructionList = new ArrayList<UnderConstructionDocument>();
           this.descriptionMaxLength = descriptionMaxLength;
    
       }
       /**
        * Builds the normalizer on first use and passes it, with the length limit, to TrimUtil.
        */
       private String extractDescription(String text){
           if(normalizer == null){
               normalizer = new Normalizer();
           }
           return TrimUtil.extractDescription(normalizer, text, descriptionMaxLength);
       }
       /**
        * Finishes every pending document whose review type equals reviewType and whose review id
        * matches mid, not just the first one. It adds the gathered text as the full-text field and
        * as a description, then moves the document to the finished list. Pending documents of
        * another kind or id stay pending, so nested or overlapping ranges close independently.
        */
       private void endCollecting(String reviewType, String mid){
           if(underConstructionList != null){
               Iterator<UnderConstructionDocument> iterator = underConstructionList.iterator();
               while(iterator.hasNext()){
                   UnderConstructionDocument udc = iterator.next();
                   Document doc = udc.getDocument();
                   if(reviewType.equals(doc.get("__review_type__")) && TextSearchEqualer.verifyEquals(mid, doc.get(REVIEW_ID))){
                       String text = udc.getText();
                       doc.add(new StringField("__review_description_content__", extractDescription(text), Store.YES));//the description
                       doc.add(new TextField("__review_content__", text, Store.NO)); //and the full content
                       doc.removeField(REVIEW_ID);//drop the review id before storing the document
                       // Removing through the iterator lets the loop go on over the remaining
                       // pending documents without a ConcurrentModificationException.
                       iterator.remove();
                       if(documents == null){
                           documents = new ArrayList<Document>();
                       }
                       if(logger.isDebugEnabled()) {
                        logger.debug("End collecting "+TextSearchURIUtil.maskPasswords(String.valueOf(doc)));
                    }
                       documents.add(doc);
                   }
               }
           }
       }
       /**
        * Replaces the five predefined XML entities in an attribute value. Example: "&amp;lt;"
        * becomes "&lt;" and not "<".
        */
       private String unescape(String txt){
               txt = txt.replaceAll("&quot;", "\"");
               txt = txt.replaceAll("&apos;", "'");
               txt = txt.replaceAll("&lt;", "<");
               txt = txt.replaceAll("&gt;", ">");
               // Last, so that an escaped '&' does not start another entity.
               txt = txt.replaceAll("&amp;", "&");
               return txt;
       }

       /**
        * Instructions whose target does not begin with oxy_ are ignored. Each oxy_ instruction
        * parses its data into a fresh document, and the target then decides whether that document
        * is finished, made pending or dropped, or whether a pending one is closed.
        */
       public void processingInstruction(String target, String data) throws SAXException {
           if(target.startsWith("oxy_")){
               if(kvPattern == null){
                   // Example: for data author="x" mid="7" the loop sees key author with value x,
                   // then key mid with value 7.
                   kvPattern = Pattern.compile("\\b(\\w*?)=\"([^\"]*?)\"");
               }
               Document doc = new Document();
               // Created here even when the target yields no document, so after any oxy_
               // instruction getLuceneDocuments returns this list, possibly empty, and not
               // EMPTY_DOCS.
               if(documents == null){
                   documents = new ArrayList<Document>();
               }
               boolean isHighlight = false;
               String mid = null;
               Matcher matcher = kvPattern.matcher(data);
               // Stops when no further pair is found, or when the previous search already reached
               // the end of the data.
               while(matcher.hitEnd() == false && matcher.find()){
                   String key = matcher.group(1);
                   String value = matcher.group(2);
                   if("mid".equals(key)){
                       mid = value;
                       // Stored so that endCollecting can match an end marker to its pending
                       // document; a start and an end carrying the same mid form one range.
                       doc.add(new StringField(REVIEW_ID, mid, Store.YES));
                   }
                   if("color".equals(key)){
                       doc.add(new StringField("__review_highlight_color__", value, Store.YES));
                   }
                   if("type".equals(key) && "oxy_content_highlight".equals(value)){
                       isHighlight = true;
                   }
                   if("author".equals(key)){
                       doc.add(new StringField("__review_author__", value, Store.YES));
                       // A lower-cased copy is stored next to the exact author, both as single
                       // untokenized terms.
                       doc.add(new StringField("__review_lc_author__", value.toLowerCase(), Store.YES));
                   }
                   // Content and comment text both feed the same tokenized, unstored
                   // __review_content__ field; only the shortened descriptions are stored, under
                   // separate names.
                   if("content".equals(key)){
                       String unescaped = unescape(value);
                       doc.add(new TextField("__review_content__", unescaped, Store.NO));
                       doc.add(new StringField("__review_description_content__", extractDescription(unescaped), Store.YES));
                   }
                   if("comment".equals(key)){
                       String unescaped = unescape(value);
                       doc.add(new TextField("__review_content__", unescaped, Store.NO));
                       doc.add(new StringField("__review_description_comment__", extractDescription(unescaped), Store.YES));
                   }
                   // The epoch milliseconds go into a LongPoint for range queries and a
                   // StoredField of the same name for retrieval; an unparsable value is logged and
                   // the document simply has no timestamp.
                   if("timestamp".equals(key)){
                       try {
                           if(dateFormat == null){
                               dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
                           }
                           Date date = dateFormat.parse(value);
                           doc.add(new LongPoint("__review_timestamp__", date.getTime()));
                           doc.add(new StoredField("__review_timestamp__", date.getTime()));
                       } catch (ParseException e) {
              if (logger.isWarnEnabled()) {
                  logger.warn("Unparsable date :" + value + " when using the format '"
                          + TIMESTAMP_FORMAT + "'", e);
                        }
                   }
               }
       }
           // A deletion encloses no text, so its document is finished at once.
           if("oxy_delete".equals(target)){
               doc.add(new StringField("__review_type__", "delete", Store.YES));
               doc.add(new IntPoint("__review_relative_position__", relativePosition));
               doc.add(new StoredField("__review_relative_position__", relativePosition));
               relativePosition++;
               documents.add(doc);
           }else if("oxy_custom_start".equals(target)){
               // A custom start of any other type builds a document that is then dropped, without
               // using a position.
               if(isHighlight){
                   doc.add(new StringField("__review_type__", "highlight", Store.YES));
                   doc.add(new IntPoint("__review_relative_position__", relativePosition));
                   doc.add(new StoredField("__review_relative_position__", relativePosition));
                   relativePosition++;
                   UnderConstructionDocument udc = new UnderConstructionDocument(doc);
                   underConstructionList.add(udc);
               }
           }else if("oxy_custom_end".equals(target)){
               // The mid read from this end marker's own data selects which pending highlights to
               // close.
               endCollecting("highlight", mid);
           }else if("oxy_comment_start".equals(target)){
               doc.add(new StringField("__review_type__", "comment", Store.YES));
               doc.add(new IntPoint("__review_relative_position__", relativePosition));
               doc.add(new StoredField("__review_relative_position__", relativePosition));
               relativePosition++;
               UnderConstructionDocument udc = new UnderConstructionDocument(doc);
               underConstructionList.add(udc);
           }else if("oxy_comment_end".equals(target)){
               endCollecting("comment", mid);
           }else if("oxy_insert_start".equals(target)){
               doc.add(new StringField("__review_type__", "insert", Store.YES));
               doc.add(new IntPoint("__review_relative_position__", relativePosition));
               doc.add(new StoredField("__review_relative_position__", relativePosition));
               relativePosition++;
               UnderConstructionDocument udc = new UnderConstructionDocument(doc);
               underConstructionList.add(udc);
           }else if("oxy_insert_end".equals(target)){
               endCollecting("insert", mid);
           }
       }
       }
    
       /**
        * Each character chunk is appended to every pending document, so text inside nested ranges
        * counts for each of them.
        */
       public void characters(char[] ch, int start, int length) throws SAXException {
           if(underConstructionList != null){
               for(UnderConstructionDocument ucd : underConstructionList){
                   ucd.addText(ch, start, length);
               }
           }
       }
       /**
        * Returns the live internal list, or the shared empty one; documents whose end marker never
        * arrived are left out.
        */
       public List<Document> getLuceneDocuments(){
           List<Document> ret;
           if(documents == null){
               ret = EMPTY_DOCS;
           }else{
               ret = documents;
           }
           return ret;
       }
   }
