/*
 * Stand-in for the store's in-app billing service interface (an AIDL interface of the store app,
 * not served by any registry): the four calls MainActivity makes, and Stub.asInterface for the
 * binder handed to its ServiceConnection. The store itself is BillingStandIn.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/**
	 * This Stub does not override onTransact, so nothing arrives through transact, unlike
	 * generated AIDL stubs, which decode each call there.
	 */
	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		// Only a service in this process can be reached; there is no remote store here.
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof IInAppBillingService) ? (IInAppBillingService) iin : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
