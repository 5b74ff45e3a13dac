/*
 * Reads an H.264 sequence parameter set NAL unit to compute the coded picture size in pixels. The
 * bytes are first expanded into an array of single bits, most significant first, and a one-element
 * array serves as the read cursor that get_u, get_ue, get_se and the skip helpers all advance.
 * Every field up to frame_mbs_only_flag is read in syntax order, including fields whose values are
 * not used, because each read is what moves the cursor to the next field. Reads past the end of
 * the bits see zeros rather than throwing.
 */
package com.elvefen.gmplayer;

class SPSparser {

	public static final String LOG_TAG = "SPSparser";
	
	public int[] getWidthAndHeight(byte[] bSPS) {

		// One int per bit, so an n-byte input gives 8n entries.
		int[] SPSBitArray = new int[bSPS.length * 8];
		// convert each byte into a bit array
		for (int i=0; i<bSPS.length; i++) {
			// Byte 0x67 becomes 0,1,1,0,0,1,1,1; masking one bit before shifting makes sign
			// extension of negative bytes irrelevant.
			SPSBitArray[(i*8) + 7] = bSPS[i] & 0x01;
			SPSBitArray[(i*8) + 6] = (bSPS[i] & 0x02) >> 1;
			SPSBitArray[(i*8) + 5] = (bSPS[i] & 0x04) >> 2;
			SPSBitArray[(i*8) + 4] = (bSPS[i] & 0x08) >> 3;
			SPSBitArray[(i*8) + 3] = (bSPS[i] & 0x10) >> 4;
			SPSBitArray[(i*8) + 2] = (bSPS[i] & 0x20) >> 5;
			SPSBitArray[(i*8) + 1] = (bSPS[i] & 0x40) >> 6;
			SPSBitArray[  i*8   ] = (bSPS[i] & 0x80) >> 7;
		}
		
		// Java passes ints by value, so the cursor lives in an array that the helpers can move.
		int[] index = new int[1];
		
		// Moves the cursor past the header byte without reading it.
		skip_u(index, 8); // NAL header: forbidden_zero_bit, nal_ref_idc, nal_unit_type
		
		// 7.3.2.1 Sequence parameter set RBSP syntax
			int profile_idc = get_u(SPSBitArray, index, 8);
			
			int constraint_set0_flag = get_u(SPSBitArray, index, 1);
			int constraint_set1_flag = get_u(SPSBitArray, index, 1);
			int constraint_set2_flag = get_u(SPSBitArray, index, 1);
			int constraint_set3_flag = get_u(SPSBitArray, index, 1);
			int constraint_set4_flag = get_u(SPSBitArray, index, 1);
			int constraint_set5_flag = get_u(SPSBitArray, index, 1);
			int reserved_zero_2bits = get_u(SPSBitArray, index, 2);
			int level_idc = get_u(SPSBitArray, index, 8);
			int seq_parameter_set_id = get_ue(SPSBitArray, index);

			// Only these profiles carry the chroma format, bit depth and scaling matrix fields;
			// for any other profile the cursor goes straight to log2_max_frame_num_minus4.
			if (profile_idc == 100 || profile_idc == 110 || 
				profile_idc == 122 || profile_idc == 244 || 
				profile_idc == 44 || profile_idc == 83 || 
				profile_idc == 86 || profile_idc == 118) {

					int chroma_format_idc = get_ue(SPSBitArray, index);
					
					if (chroma_format_idc == 3) {
						int separate_colour_plane_flag = get_u(SPSBitArray, index, 1);
					}
					
					int bit_depth_luma_minus8 = get_ue(SPSBitArray, index);
					int bit_depth_chroma_minus8 = get_ue(SPSBitArray, index);
					int qpprime_y_zero_transform_bypass_flag = get_u(SPSBitArray, index, 1);
					int seq_scaling_matrix_present_flag = get_u(SPSBitArray, index, 1);

					if (seq_scaling_matrix_present_flag == 1) {
						// Each present scaling list is consumed so later fields stay aligned.
						int[] seq_scaling_list_present_flag = new int[(chroma_format_idc != 3 ? 8 : 12)];
						
						// Eight lists normally, twelve when chroma_format_idc is 3; the first six
						// hold 16 coefficients and the rest 64.
						for (int i=0; i<( chroma_format_idc != 3 ? 8 : 12); i++) {
							seq_scaling_list_present_flag[i] = get_u(SPSBitArray, index, 1);
							if (seq_scaling_list_present_flag[i] == 1) {
								skip_scaling_list(SPSBitArray, index, i < 6 ? 16 : 64);
							}
						}
						
						// the scaling list values are skipped, not stored
					}
			}
			

				int log2_max_frame_num_minus4 = get_ue(SPSBitArray, index);
				int pic_order_cnt_type = get_ue(SPSBitArray, index);

				// Type 2 has no further fields here, so neither branch runs.
				if (pic_order_cnt_type == 0) {
					int log2_max_pic_order_cnt_lsb_minus4 = get_ue(SPSBitArray, index);
				} else if (pic_order_cnt_type == 1) {
					int delta_pic_order_always_zero_flag = get_u(SPSBitArray, index, 1);
					int offset_for_non_ref_pic = get_se(SPSBitArray, index);
					int offset_for_top_to_bottom_field = get_se(SPSBitArray, index);
					int num_ref_frames_in_pic_order_cnt_cycle = get_ue(SPSBitArray, index);
					
					// num_ref_frames_in_pic_order_cnt_cycle shall be in the range of 0 to 255, inclusive
					int[] offset_for_ref_frame = new int[Math.max(0, Math.min(num_ref_frames_in_pic_order_cnt_cycle, 255))];
					
					for (int i=0; i<offset_for_ref_frame.length; i++) {
						offset_for_ref_frame[i] = get_ue(SPSBitArray, index);
					}
				}

			int max_num_ref_frames = get_ue(SPSBitArray, index);
			int gaps_in_frame_num_value_allowed_flag = get_u(SPSBitArray, index, 1);
			int pic_width_in_mbs_minus1 = get_ue(SPSBitArray, index);
			// Map units equal macroblocks only for frame-only streams; frame_mbs_only_flag, which
			// follows, doubles the height for interlaced streams.
			int pic_height_in_map_units_minus1 = get_ue(SPSBitArray, index);
			int frame_mbs_only_flag = get_u(SPSBitArray, index, 1);

			// The size is in whole macroblocks: width_minus1 119 gives 1920, and height map units
			// 67 with frame_mbs_only_flag 1 gives 68*16 = 1088; an interlaced stream with map
			// units 33 and flag 0 gives 2*34*16 = 1088.
			int[] rtn = {(pic_width_in_mbs_minus1 + 1) * 16, (2 - frame_mbs_only_flag) * (pic_height_in_map_units_minus1 + 1) * 16};
			return rtn;
	}

	/**
	 * Reads length bits from the cursor, most significant first, so bits 1,0,1 give 5; the cursor
	 * moves by length even when the bits lie past the end.
	 */
	private int get_u(int[] SPSBitArray, int[] index, int length) {

		int value = 0;
		
		for (int i=0; i<length; i++) {
			if (get_bit(SPSBitArray, index[0] + i) == 1) {
				value += (int) Math.pow(2, (length - i - 1));
			}
		}

		index[0] += length;
		
		return value;
	}

	/**
	 * Decodes an unsigned Exp-Golomb value: it counts n leading zeros, skips the 1 that ends them
	 * and reads n more bits as info, returning 2^n - 1 + info. Bits 0,0,1,1,0 give n = 2 and info
	 * = 2, so 5, and the cursor moves 2n + 1 = 5.
	 */
	private int get_ue(int[] SPSBitArray, int[] index) {

		int countZero = 0;
		int value = 0;

		// count 0s
		int i = 0;
		// The run of zeros is capped at 31 and stops at the end of the array; any bits then read
		// past the end count as zero.
		while (countZero < 31 && index[0] + i >= 0 && index[0] + i < SPSBitArray.length
				&& SPSBitArray[index[0] + i] != 1) {
			i++;
			countZero++;
		}
		
		for (i=0; i<countZero; i++) {
			if (get_bit(SPSBitArray, index[0] + countZero + 1 + i) == 1) {
				value += (int) Math.pow(2, (countZero - i - 1));
			}
		}

		value += (int) Math.pow(2, countZero) - 1;
		index[0] = index[0] + (countZero * 2) + 1;
		
		return value;
	}
	
	/**
	 * Maps the unsigned code k to (-1)^(k+1) * ceil(k/2): 0, 1, 2, 3, 4 become 0, 1, -1, 2, -2.
	 */
	private int get_se(int[] SPSBitArray, int[] index) {
		int ue = get_ue(SPSBitArray, index);
		return (int) Math.pow(-1, ue + 1) * (int) Math.ceil(ue / 2.0);
	}

	private void skip_u(int[] index, int length) {
		index[0] += length;
	}

	/**
	 * Follows the scaling list syntax only to consume its delta_scale codes; once nextScale
	 * reaches 0, no further codes are read for the remaining entries.
	 */
	private void skip_scaling_list(int[] SPSBitArray, int[] index, int size) {
		int lastScale = 8;
		int nextScale = 8;
		for (int j=0; j<size; j++) {
			if (nextScale != 0) {
				int delta_scale = get_se(SPSBitArray, index);
				// Adding 256 before the modulo keeps the result in 0..255 for negative deltas:
				// lastScale 8 with delta -8 gives 0, which stops the reads.
				nextScale = (lastScale + delta_scale + 256) % 256;
			}
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	/**
	 * Returns 0 for positions outside the array, which is what lets reads run past the end without
	 * throwing.
	 */
	private int get_bit(int[] SPSBitArray, int position) {
		if (position < 0 || position >= SPSBitArray.length) {
			return 0;
		}
		return SPSBitArray[position];
	}
	
}
