// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk;

import com.amazonaws.ClientConfigurationFactory;
import com.amazonaws.client.AwsSyncClientParams;
import com.amazonaws.client.builder.AwsSyncClientBuilder;

public final class AmazonMTurkClientBuilder extends AwsSyncClientBuilder<AmazonMTurkClientBuilder, AmazonMTurk> {

	private AmazonMTurkClientBuilder() {
		super(new ClientConfigurationFactory());
	}

	public static AmazonMTurkClientBuilder standard() {
		return new AmazonMTurkClientBuilder();
	}

	@Override
	protected AmazonMTurk build(AwsSyncClientParams params) {
		return new AmazonMTurkClient(params);
	}
}
