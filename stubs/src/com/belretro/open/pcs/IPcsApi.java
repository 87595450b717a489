// Stand-in for the cloud-disk client interface (com.belretro.open.pcs); results are maps keyed as the disk's replies.
package com.belretro.open.pcs;

import java.util.Map;

public interface IPcsApi {
	Map<String, Object> uploadFile(Map<String, Object> params);

	Map<String, Object> uploadSimpleFile(Map<String, Object> params);

	Map<String, Object> uploadSimpleFile(Map<String, Object> params, PCSUploadStatusListener listener);

	Map<String, Object> cloudMatchAndUploadFile(Map<String, Object> params, PCSUploadStatusListener listener);

	Map<String, Object> downloadFile(Map<String, Object> params);

	/** Changes since params "diff_cursor"; on success no "err_code" but "diff_has_more", "diff_cursor", "list". */
	Map<String, Object> diff(Map<String, Object> params);

	Map<String, Object> getQuotaInfo(Map<String, Object> params);
}
