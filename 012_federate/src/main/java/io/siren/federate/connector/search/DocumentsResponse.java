/*
 * Response holding one page of configuration documents plus the total number of matches. It is
 * carried over the transport stream and rendered as a search-style JSON body. Subclasses decide
 * how a single document is read and written on the wire and may change how it is rendered. This
 * class frames the count and the id/document pairs.
 */
package io.siren.federate.connector.search;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import io.siren.federate.connector.config.ConfigDocument;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class DocumentsResponse<Document extends ConfigDocument<Document, ?>> extends ActionResponse implements ToXContentObject
{
	private int totalHits;
	private Map<String, Document> documents;

	public DocumentsResponse()
	{
	}

	/**
	 * A null map leaves totalHits at 0 and documents null, whatever count is passed; for example,
	 * (42, null) gives a response whose total is 0.
	 */
	public DocumentsResponse(int totalHits, @Nullable Map<String, Document> configDocuments)
	{
		if(configDocuments != null)
		{
			this.totalHits = totalHits;
			this.documents = configDocuments;
		}
	}

	public int getTotalHits()
	{
		return this.totalHits;
	}

	public Map<String,Document> getDocuments()
	{
		return this.documents;
	}

	protected abstract Document readDocument(String id, StreamInput in) throws IOException;
	protected abstract void writeDocument(Document document, StreamOutput out) throws IOException;

	/**
	 * Reads the count, then each id followed by the document the subclass decodes; a LinkedHashMap
	 * keeps the page in wire order. A count of 0 yields an empty map, so a response built with
	 * null documents comes back with an empty map, not null.
	 */
	public void readFrom(StreamInput in) throws IOException
	{
		totalHits = in.readVInt();
		int mapSize = in.readVInt();
		if(mapSize > 0)
		{
			this.documents = new LinkedHashMap<>();
			for(int i = 0; i < mapSize; i++)
			{
				String id = in.readString();
				documents.put(id, this.readDocument(id, in));
			}
		}
		else
			this.documents = Collections.emptyMap();
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException
	{
		out.writeVInt(totalHits);
		// Each entry is written under document.getId(), not its map key, so after a round trip the
		// keys are the documents' own ids.
		if (documents != null) {
			out.writeVInt(documents.size());
			for (Document document : documents.values())
			{
				out.writeString(document.getId());
				this.writeDocument(document, out);
			}
		}
		else
			out.writeVInt(0);
	}

	protected void writeDocumentXContent(Document configDocument, XContentBuilder builder, ToXContent.Params params) throws IOException
	{
		configDocument.toXContent(builder, params);
	}

	@Override
	public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException
	{
		builder.startObject().startObject("hits").field("total", totalHits);
		builder.startArray("hits");
		if(documents != null)
		{
			for (Document configDocument : documents.values())
			{
				// Each hit becomes {"_id": id, "_source": document}; field("_source") leaves the
				// value for writeDocumentXContent to supply.
				builder.startObject()
					.field("_id", configDocument.getId())
					.field("_source");
				// passwords are never rendered in search hits
				ToXContent.Params recordParams = new ToXContent.DelegatingMapParams(Collections.singletonMap("include_password", "false"), params);
				this.writeDocumentXContent(configDocument, builder, recordParams);
				builder.endObject();
			}
		}
		builder.endArray();
		builder.endObject().endObject();
		return builder;
	}
}
