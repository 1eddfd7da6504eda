/*
 * Fills a new instance of the request's response class from an HTML page: each field declared with
 * HtmlProperty gets the text of the first element that its CSS selector matches in the Jsoup
 * document.
 */
package se.evrato.communicator.responseparser;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import se.evrato.communicator.ResponseParser;
import se.evrato.communicator.annotiations.HtmlProperty;
import se.evrato.communicator.request.Request;

public class HtmlResponseParser implements ResponseParser {
	@Override
	public <T> T parse(final Request<T> req, final HttpResponse response) {
		Class<? extends T> returnClass = req.getResponseClass();
		String data = null;
		// A non-200 answer returns an instance with no fields filled; if that instance cannot be
		// created, data stays null and null is returned.
		if (response.getStatusLine().getStatusCode() != 200) {
			try {
				return returnClass.newInstance();
			} catch (final InstantiationException e) {
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				e.printStackTrace();
			}
		} else {
			try {
				data = EntityUtils.toString(response.getEntity());
			} catch (final ParseException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		if (data != null) {
			final Document document = Jsoup.parse(data);
			// getDeclaredFields skips inherited fields, so annotations on a superclass are not
			// read.
			final Field[] fields = returnClass.getDeclaredFields();
			try {
				T instance = returnClass.newInstance();
				for (final Field field : fields) {
					HtmlProperty property = field.getAnnotation(HtmlProperty.class);
					if (property != null) {
						String selector = property.selector();
						Element element = document.select(selector).first();
						// No match leaves the field at its default; only the TEXT type sets
						// anything.
						if (element != null) {
							switch (property.type()) {
							case TEXT:
								field.setAccessible(true);
								// A field that cannot hold a String makes set throw
								// IllegalArgumentException, which is not caught here.
								field.set(instance, element.text());
								break;
							default:
								break;
							}
						}
					}
				}
				return instance;

			} catch (final InstantiationException e) {
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
