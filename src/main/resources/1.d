Commander, the star base is under attack. Ships will fly along the marked route towards our base.

Build a generator first: it gives the energy that all other towers use. Then build guns beside the route. Move the cursor with the arrows and press 5 on a free place.
